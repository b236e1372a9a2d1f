/*
 * Key pairing a command type with a sub-command type for hash-based maps. Equality compares both
 * full ints, but the hash uses only their low 8 bits.
 */
package com.zendatro.whealthService.util;

public class CmdMapKey
{
	/**命令类型*/
	private int cmdType;
	/**子命令类型*/
	private int subCmdType;
	/**
	 * 构造函数
	 * @param cmdType 命令类型
	 * @param subCmdType 子命令类型
	 */
	public CmdMapKey(int cmdType, int subCmdType)
	{
		this.cmdType = cmdType;
		this.subCmdType = subCmdType;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof CmdMapKey)
		{
			CmdMapKey temp = (CmdMapKey) o;
			if (this.cmdType == temp.cmdType && this.subCmdType == temp.subCmdType)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 用两个类型的低8位组成字符串来计算散列值
	 */
	@Override
	public int hashCode()
	{
		// For example, (0x101, 2) and (0x01, 2) hash alike but are not equal.
		int[] chars = {cmdType&0xFF, subCmdType&0xFF};
		String temp = new String(chars, 0, 2);
		return temp.hashCode();
	}
}
