/*
 * Push-protocol client built on TcpClient. It registers itself as its own ITcpClientService and
 * PushMsgDecoder as the frame decoder, so socket events come back into this class. When the
 * connection becomes active it sends a login message "0001" carrying userName, pwd and, when not
 * blank, csTag and desc. After that, outgoing PushMsg objects are serialized and written through
 * sendMsg, and received frames are parsed into PushMsg and handed to the overridable
 * messageReceived(TcpClient, PushMsg). The read and write idle callbacks send a "0002" heartbeat
 * while the channel is writeable, and subscription ids and MQ topic and event settings are kept as
 * "|"-separated strings for callers to read.
 */
package com.norleno.push.netty;

import com.norleno.push.netty.client.ITcpClientService;
import com.norleno.push.netty.client.TcpClient;
import com.norleno.push.util.ByteUtil;
import com.norleno.push.util.EncodeUtil;
import com.norleno.push.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.set.ListOrderedSet;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PushClient extends TcpClient implements ITcpClientService {
    private static Log log = LogFactory.getLog(PushClient.class);

    private String csTag;

    private String desc;




    /**
     * Raw "|"-separated subscription ids; only setSubMsgIds keeps subCmdSet in step with this
     * string.
     */
    private String subMsgIds="";
    /**
     * Parsed form of subMsgIds; ListOrderedSet keeps ids in insertion order and stores a repeated
     * id once, at its first position.
     */
    private Set<String> subCmdSet=new ListOrderedSet<String>();

    private String mqTopics="";

    private String mqSubEvents="";

    /** log头  */
    public static String C_SEND=" <<<Log发送        ";
    /**
     * Prefixes for the outgoing and incoming log entries that sendMsg and messageReceived write
     * when isLog is on.
     */
    public static String C_REC="    >>>Log接收        ";


    //---日志相关
    /**
     * 日志是否要打印消息包bytes
     */
    public boolean isLogBytes=false;
    /**
     * 客户端是否开启日志
     */
    public boolean isLog=false;

    /**
     * The sequence comes from ByteUtil, keyed by this client's id with 65535 passed as the limit,
     * and is returned as a String.
     */
    public String getNextSeq() throws Exception {
        return ByteUtil.getNextSeq(getClientId(), 65535)+"";
    }

	/**
	 * Timeouts are in seconds, because TcpClient's idle handler uses TimeUnit.SECONDS, and they
	 * are read when each channel is initialized. With these values the write-idle limit is 30 s,
	 * the read-idle limit is 300 s and the all-idle limit is max(300, 30) + 10 = 310 s; the
	 * write-idle and read-idle limits are the ones behind the writeTimeOut and readTimeOut
	 * heartbeats below.
	 */
	public PushClient(){
		super();
		setDecoderClass(PushMsgDecoder.class);
        setClientService(this);
        setClientId(StringUtil.getUUID());

        setReadTimeOut(300);
        setWriteTimeOut(30);
	}
	/**
	 * 获取实例
	 * @param cmd
	 * @param jsonMap
	 * @return
	 * @throws Exception
	 */
	public PushMsg getInstance(String cmd,Map<String, Object> jsonMap) throws Exception{
		return new PushMsg(cmd, jsonMap);
	}

    public PushMsg getHearBeat() throws Exception{
        // The heartbeat has no body: with a null map, toBytes writes an empty json, which gives a
        // 10-byte frame (2 head + 4 length + 2 id + 2 tail).
        return getInstance("0002",null);
    }



	/**
	 * 获取消息实例
	 * @param msg
	 * @return
	 * @throws Exception
	 */
    public PushMsg getInstance(byte[] msg) throws Exception{
		return new PushMsg(msg);
	}
	
	@Override
	public void destroy() throws Exception {
		super.destroy();
	}

    /**
     * 连接建立后发送的第一条数据
     * @param tcpClient
     * @throws Exception
     */
	@Override
	public void channelActive(TcpClient tcpClient) throws Exception {

        // The login body carries pwd in clear JSON, which is why sendMsg masks command "0001" in
        // its log line; csTag and desc are left out when blank.
        Map<String, Object> map=new HashMap<>();
        map.put("userName", getUserName());
        map.put("pwd", getPwd());


        if(StringUtils.isNotBlank(getCsTag())){
            map.put("csTag", getCsTag());
        }

        if(StringUtils.isNotBlank(getDesc())){
            map.put("desc", getDesc());
        }

        PushMsg pushMsg=getInstance("0001",map);

        sendMsg(pushMsg);

	}
	
	/**
	 * Serializes first so that toBytes fills in json and msgLen before they are logged. The result
	 * is TcpClient.sendMsg's result: false when the channel is not writeable, and true only means
	 * the write was queued.
	 */
	public boolean sendMsg(PushMsg pushMsg) throws Exception{
        byte[] msg=pushMsg.toBytes();

        if(isLog()){
            //登录包含密码，日志中不输出包体
            boolean hideBody="0001".equals(pushMsg.getCmd());
            log.error(String.format(C_SEND+"%s    消息ID:%s    json:%s    %s"
                    ,StringUtils.isNotBlank(getDesc())?getDesc():""
                    ,pushMsg.getCmd()
                    ,hideBody?"***":pushMsg.getJson()
                    ,(isLogBytes&&!hideBody?String.format("消息包:%s", EncodeUtil.getHexStr(msg)):"")
                    ));
        }



        return sendMsg(msg);
    }
	
	@Override
	public void channelInactive(TcpClient tcpClient) throws Exception {
	}

 


    /**
     * 接收到数据，编码成PushMsg
     * @param tcpClient
     * @param msg
     * @throws Exception
     */
	@Override
	public void messageReceived(TcpClient tcpClient, byte[] msg)
			throws Exception {

        // A short or malformed frame does not raise here, because PushMsg.init catches parse
        // errors and leaves any unread fields at their defaults.
        PushMsg pushMsg=getInstance(msg);

        if(isLog()){
            log.error(String.format(C_REC+"%s    消息ID:%s    json:%s    %s"
                    ,StringUtils.isNotBlank(getDesc())?getDesc():""
                    ,pushMsg.getCmd()
                    ,pushMsg.getJson()
                    ,(isLogBytes?String.format("消息包:%s", EncodeUtil.getHexStr(msg)):"")
            ));
        }




        // Hands off to the PushMsg overload below, which does nothing unless a subclass overrides
        // it.
        messageReceived(tcpClient, pushMsg);

	}

    /**
     * 具体业务自己实现该方法
     * @param tcpClient
     * @param pushMsg
     * @throws Exception
     */
    public void messageReceived(TcpClient tcpClient, PushMsg pushMsg)throws Exception{}




	public String getSubMsgIds() {
        return subMsgIds;
    }
    /**
     * The set is cleared first so ids from an earlier call do not linger, and blank input leaves
     * it empty.
     */
    public void setSubMsgIds(String subMsgIds) {
        this.subMsgIds = subMsgIds;


        subCmdSet.clear();
        if(StringUtils.isNotBlank(subMsgIds)){
            String[] cmds=StringUtil.splitStr(subMsgIds, "|");

            for(String cmd:cmds){
                subCmdSet.add(cmd);
            }
        }
    }
/**
     * 获取MQ主题列表
     * @return
     */
    public String[] getMqTopicArray(){
        // Returns null rather than an empty array when no topics are set, so callers must check
        // for null.
        if(StringUtils.isBlank(mqTopics)){
            return  null;
        }
        return StringUtil.splitStr(mqTopics,"|");
    }
    public String getMqTopics() {
        return mqTopics;
    }
    public void setMqTopics(String mqTopics) {
        this.mqTopics = mqTopics;
    }

    /**
     * 获取MQ推送事件列表
     * @return
     */
    public String[] getMqSubEventArray(){
        if(StringUtils.isBlank(mqSubEvents)){
            return  null;
        }
        return StringUtil.splitStr(mqSubEvents,"|");
    }
    public String getMqSubEvents() {
        return mqSubEvents;
    }
    public void setMqSubEvents(String mqSubEvents) {
        this.mqSubEvents = mqSubEvents;
    }
    
    /**
     * Returns the live set, so any change a caller makes alters this client's set until the next
     * setSubMsgIds.
     */
    public Set<String> getSubCmdSet() {
        return subCmdSet;
    }

    
	public String getCsTag() {
		return csTag;
	}

	public void setCsTag(String csTag) {
		this.csTag = csTag;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isLogBytes() {
		return isLogBytes;
	}
	public void setLogBytes(boolean isLogBytes) {
		this.isLogBytes = isLogBytes;
	}
	public boolean isLog() {
		return isLog;
	}
	public void setLog(boolean isLog) {
		this.isLog = isLog;
	}

    /**
     * Write-idle callback: it sends a heartbeat, which is skipped when the channel is null, closed
     * or not writable.
     */
    @Override
    public void writeTimeOut(TcpClient tcpClient) throws Exception {
        if(isWriteable()){
            PushMsg pushMsg=getHearBeat();
            sendMsg(pushMsg);
        }
    }

    /**
     * Read-idle callback: it uses the same heartbeat and the same writeability check as
     * writeTimeOut.
     */
    @Override
    public void readTimeOut(TcpClient tcpClient) throws Exception {
        if(isWriteable()){
            PushMsg pushMsg=getHearBeat();
            sendMsg(pushMsg);
        }
    }
}
