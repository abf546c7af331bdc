package org.norrenia.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.norrenia.datasource.build.TableDimension;

public class MD5Util {
	/**
	 * Hex MD5 of the UTF-8 bytes of text.
	 */
	public static String EncodeAsUTF8(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hash of a table's structure: its fields by name with the attributes ESField.equalsTo
	 * compares, and its child fields. Index name, type name, shards and replicas are left out.
	 */
	public static String getMD5ByTableDimension(TableDimension tableDimension) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> entry : new TreeMap<String, Map<String, String>>(tableDimension.getFieldMap()).entrySet()) {
			Map<String, String> map = entry.getValue();
			sb.append(entry.getKey()).append('|').append(map.get(TableDimension.TYPE)).append('|').append(map.get(TableDimension.STORE));
			if ("string".equals(map.get(TableDimension.TYPE))) {
				sb.append('|').append(map.get(TableDimension.INDEX)).append('|').append(map.get(TableDimension.ANALYZER))
						.append('|').append(map.get(TableDimension.FORMAT)).append('|').append(map.get(TableDimension.NULL_VALUE));
			}
			sb.append(';');
		}
		List<String> childFields = new ArrayList<String>(tableDimension.getChildFieldList());
		Collections.sort(childFields);
		sb.append(childFields);
		return EncodeAsUTF8(sb.toString());
	}
}
