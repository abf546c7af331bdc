/*
 * Sent with executeForChild and executeBatchForChild requests to choose how the child array is
 * written.
 */
package org.norrenia.netty.client;

import java.io.Serializable;

public enum UpdateTypeForChild implements Serializable{
	/**
	 * 不处理
	 */
	NotUpdate,
	/**
	 * 追加到child数组(只增加，不修改)
	 */
	Append,
	/**
	 * 完全替换child数组
	 */
	UpdateChild
}
