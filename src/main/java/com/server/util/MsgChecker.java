/*
 * Keeps a DES key per player, records which trade codes each player sent that were not handled,
 * checks message MACs and kicks players on error. genPrivateKeys stores a new key and returns it
 * encrypted under ROOT_KEY, so setRootKey must run first. validate then takes the stored key as
 * desKey. checkNoTradeCode and HeartChecker both end in kickErr, and setSafeMods fills the set
 * that needCheck reads.
 */
package com.server.util;

import com.hyy.lgzx.p8583.model.P8583Msg;
import com.server.SessionManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 报文MD5，防止篡改
 */
public class MsgChecker {
	public static byte[] ROOT_KEY;
	
	//是否开启校验
	public static boolean CHECK = false;
	//不校验的模块
	public static Set<String> safeModSets = new HashSet<String>();
	
	private static Map<Integer, byte[]> privateKeys = new ConcurrentHashMap<>();
	private static Map<Integer, Set<String>> noTradeCode = new ConcurrentHashMap<>();
	
	/**
	 * 生成des key，返回用根密钥加密后的key
	 */
	public static byte[] genPrivateKeys(int playerId) {
		try {
			byte[] privateKey = DES.createDesKey();
			// The caller receives only the key encrypted with ROOT_KEY, while the plain key stays
			// in privateKeys for validate.
			byte[] key = DES.desEncode(privateKey, ROOT_KEY);
			privateKeys.put(playerId, privateKey);
			return key;
		} catch (Exception e) {
			ServerLogger.err(e, "gen key err:"+playerId);
			return null;
		}
	}
	public static byte[] getPrivateKeys(int playerId) {
		return privateKeys.get(playerId);
	}
	public static void removeKey(int playerId) {
		privateKeys.remove(playerId);
	}

	public static void setRootKey(byte[] root) {
		ROOT_KEY = root;
	}

	/**
	 * 发送了不处理的消息
	 */
	public static void checkNoTradeCode(int playerId, String tradeCode) {
		if (playerId <= 0) {
			return;
		}
		Set<String> records = noTradeCode.get(playerId);
		if (records == null) {
			records = new HashSet<>();
		}
		records.add(tradeCode);
		noTradeCode.put(playerId, records);
		// The set keeps distinct codes, so repeating one code never adds to the count, but a fifth
		// different code kicks the player with code 2.
		if (records.size() >= PlayerHeart.MAX_FAIL) {
			kickErr(playerId, 2);
			noTradeCode.remove(playerId);
		}
	}
	
	/**
	 * 出错，踢人
	 */
	public static void kickErr(int playerId, int errCode) {
		P8583Msg msg = new P8583Msg();
		// The error code goes into field 16. The message is sent before the kick is issued.
		msg.setTradeCode("000008");
		msg.setField(16, errCode);
		SessionManager.getInstance().sendMsg(msg, playerId);
		SessionManager.getInstance().kick(playerId);
	}
	
	/**
	 * 检查报文 md5(串(bin格式)+密钥(bin格式))
	 * @param srcBytes				源串
	 * @param desKey				私钥
	 * @param macBytes				MD5串
	 */
	public static boolean validate(byte[] srcBytes,byte[] desKey,byte[] macBytes) {
		try {
			// The MAC input is srcBytes followed by desKey, e.g. a 10-byte message and an 8-byte
			// key give an 18-byte buffer.
			byte[] temp = new byte[srcBytes.length+desKey.length];
			System.arraycopy(srcBytes, 0, temp, 0, srcBytes.length);
			System.arraycopy(desKey, 0, temp, srcBytes.length, desKey.length);
			temp = MD5.md5Encode(temp);
			return equals(temp, macBytes);
		} catch (Exception e) {
			ServerLogger.err(e, "check msg err!"+MiscTool.bytes2Hex(srcBytes)+" mac:"+MiscTool.bytes2Hex(macBytes));
			return false;
		}
	}
	
	private static boolean equals(byte[] msg,byte[] mac) {
		// Only the first eight bytes of the digest are compared. A mac shorter than eight bytes
		// throws inside validate's try block, so validate returns false.
		for (int i=0;i<8;i++) {
			if (mac[i] != msg[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 初始化安全模块
	 */
	public static void setSafeMods(String safeMods) {
		if (safeMods == null) {
			return;
		}
		// Entries are stored as split and not trimmed, so "a, b" adds " b".
		String[] list = safeMods.split(",");
		if (list == null) {
			return;
		}
		for (String mod:list) {
			safeModSets.add(mod);
		}
	}
	/**
	 * 是否需要认证
	 */
	public static boolean needCheck(String mod) {
		if(safeModSets.contains(mod)) {
			return false;
		}
		return true;
	}
}
