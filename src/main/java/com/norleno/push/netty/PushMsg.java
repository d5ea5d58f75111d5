/*
 * Value object for one push frame: "$$", a 4-byte total length, a 2-byte message id, a UTF-8 JSON
 * body and "##". It is built either from a command plus a map or a JSON string, to be turned into
 * bytes with toBytes, or from received bytes via init(byte[]), which fills msgLen, cmd and json.
 * The body can be held as a JSON string, a map or both, and getJson and getJsonMap each derive the
 * missing form on demand and cache it. srcMsg caches the wire bytes, so after the first toBytes,
 * or for a received message, later field changes do not show in the bytes returned.
 */
package com.norleno.push.netty;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.norleno.push.util.ByteUtil;
import com.norleno.push.util.EncodeUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *<br>消息包格式:
 *<br>包头|包总长度|消息ID|包体（json）|包尾
 *<br>包头:2字节～$$
 *<br>长度:4字节。包头+包尾+包总长度+包类型+包体
 *<br>消息ID:2字节
 *<br>包体：json字符串UTF-8编码
 *<br>包尾:2字节～##
 */
public class PushMsg implements Serializable {
	private static final long serialVersionUID = -4121973147342433785L;
	private static final Log log = LogFactory.getLog(PushMsg.class);
	
	
	/**
	 *报头
	 *<br>2字节～$$
	 */
	public static byte[] headBytes="$$".getBytes();
	
	
	/**
	 *占四个字节
	 */
	protected int msgLen;
	/**
	 *消息ID
	 *<br>2字节
	 */
	protected String cmd;
	/**
	 *包体
	 *<br>json字符串UTF-8编码
	 */
	protected String json="";
	/**
	 * 包尾
	 * <br>2字节～##
	 */
	public static byte[] tailBytes="##".getBytes();
	
	/**
	 * 构造来源消息时，存储原始消息字节数据
	 */
	protected byte[] srcMsg ;
	
	/**
	 *解析消息，包体转换成 JSONMap 形式
	 */
	protected Map<String, Object> jsonMap=new HashMap<String, Object>();
	
	public PushMsg(){
		super();
	}
	
	public PushMsg(String cmd,Map<String, Object> jsonMap) throws Exception{
		super();
		
		init(cmd, jsonMap);
	}

	public void init(String cmd,Map<String, Object> jsonMap) throws Exception{
		this.cmd = cmd;
		this.jsonMap = jsonMap;
	}
	
	public void init(String cmd,String json) throws Exception{
		this.cmd = cmd;
		this.json = json;
	}

    /**
     * 将字节数据转换成消息包对象
     * @param msg
     * @throws Exception
     */
	public void init(byte[] msg) throws Exception{
		// Stored before parsing so that toBytes returns these exact bytes even if the parsing
		// below fails partway.
		this.srcMsg=msg;
		try {
			// Offsets follow the frame: the length is at bytes 2..5, the id at 6..7, and the body
			// runs from 8 up to msgLen-2, dropping the 2-byte tail. For a 17-byte frame, the body
			// is bytes 8..14, which is 7 bytes.
			this.msgLen=EncodeUtil.getUnsignValue(Arrays.copyOfRange(msg, 2, 6));
			this.cmd=EncodeUtil.getHexStr(Arrays.copyOfRange(msg, 6, 8));
			this.json=new String(Arrays.copyOfRange(msg, 8, msgLen-2),"utf-8");
		} catch (Exception e) {
			//格式不正确的包，未解析的字段保持原值
		}
	}
	
	public PushMsg(byte[] msg) throws Exception{
		super();
		
		init(msg);
	}
	
	public byte[] toBytes() throws Exception{
		// Encoding happens once; after that the cached srcMsg is returned, so call setSrcMsg(null)
		// before re-encoding a modified message.
		if(srcMsg==null){
			// When only the map is set, setJson serializes it and sets msgLen; otherwise the
			// length is computed from the current json. For example, a body of {"a":1} is 7 UTF-8
			// bytes, so msgLen = 10 + 7 = 17.
			if (StringUtils.isBlank(this.json) && jsonMap != null && jsonMap.size() > 0) {
				setJson(JSON.toJSONString(jsonMap));
			}else{
				//包头+长度+消息ID+包尾+包体
				msgLen = 2+4+2+2+(json==null?0:json.getBytes("utf-8").length);
			}
			
			ByteBuf buf =Unpooled.buffer();
			buf.writeBytes(headBytes);
			// writeInt stores msgLen big-endian, which matches the getInt read in PushMsgDecoder.
			buf.writeInt(msgLen);
			buf.writeBytes(EncodeUtil.HexString2Bytes(cmd));
			buf.writeBytes(json.getBytes("utf-8"));
			buf.writeBytes(tailBytes);
			
			srcMsg=ByteUtil.readBuf(buf);
		}
		
		return srcMsg;
	}
	

	public int getMsgLen() {
		return msgLen;
	}
	public void setMsgLen(int msgLen) {
		this.msgLen = msgLen;
	}
	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getJson() {
		// Lazily serializes jsonMap and caches the result in json. msgLen is not touched here;
		// toBytes later recomputes it from the cached json.
		if(StringUtils.isBlank(this.json)){
			if(jsonMap!=null && jsonMap.size()>0){
				this.json= JSON.toJSONString(jsonMap);
			}
		}
		
		return json;
	}
	/**
	 * 10 is the fixed overhead of a frame: 2 head + 4 length + 2 id + 2 tail.
	 */
	public void setJson(String json) throws Exception {
		this.json = json;
		//计算包长度
		this.msgLen=10+this.json.getBytes("utf-8").length;
	}

	public byte[] getSrcMsg() {
		return srcMsg;
	}

	public void setSrcMsg(byte[] srcMsg) {
		this.srcMsg = srcMsg;
	}
	

	
	
	public Map<String, Object> getJsonMap() {

		//有可能没指定jsonMap ,但是json串有值
		if((jsonMap==null || jsonMap.size()==0)&& StringUtils.isNotBlank(this.json)){
			// A received message starts with an empty map, so the first call parses the body and
			// replaces the map; later calls return the cached map.
			jsonMap= JSON.parseObject(json, new TypeReference<HashMap<String, Object>>(){});
		}
		
		
		return jsonMap;
	}

	/**
	 * 将包体转换成JavaBean
	 * @param type
	 * @param <T>
	 * @return
	 */
	public <T> T getJsonBean(TypeReference<T> type){
		// Parsed again on every call and not cached; a blank body yields null.
		if(StringUtils.isNotBlank(json)){
			return JSON.parseObject(json, type);
		}
		return  null;
	}

    /**
     * 将包体转换成JavaBean
     * @param t
     * @param <T>
     * @return
     */
    public <T> T getJsonBean(Class<T> t){
        if(StringUtils.isNotBlank(json)){
            return JSON.parseObject(json, t);
        }
        return  null;
    }

	public void setJsonMap(Map<String, Object> jsonMap) {
		this.jsonMap = jsonMap;
	}


	
}
