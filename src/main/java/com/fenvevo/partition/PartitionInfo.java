/*
 * Holds a table's partitioning as it is filled in through the setters: a table type, a partition
 * level, two partition kinds, a list of partition names and a table of lists of names.
 */
package com.fenvevo.partition;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * How a table is partitioned: partition kinds, levels and the names of its partitions.
 */
public class PartitionInfo {

	private int tableType;
	private int partitionLevel;
	private String partType;
	private String subPartType;
	private ArrayList<String> partNames;
	private Hashtable<String, ArrayList<String>> subPartNames;

	public int getTableType() {
		return tableType;
	}

	public void setTableType(int tableType) {
		this.tableType = tableType;
	}

	public int getPartitionLevel() {
		return partitionLevel;
	}

	public void setPartitionLevel(int partitionLevel) {
		this.partitionLevel = partitionLevel;
	}

	public String getPartType() {
		return partType;
	}

	public void setPartType(String partType) {
		this.partType = partType;
	}

	public String getSubPartType() {
		return subPartType;
	}

	public void setSubPartType(String subPartType) {
		this.subPartType = subPartType;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller's changes show here; null until
	 * setPartNames is called.
	 */
	public List<String> getPartNames() {
		return partNames;
	}

	public void setPartNames(ArrayList<String> partNames) {
		this.partNames = partNames;
	}

	/**
	 * Also handed out as stored; null until set.
	 */
	public Hashtable<String, ArrayList<String>> getSubPartNames() {
		return subPartNames;
	}

	public void setSubPartNames(Hashtable<String, ArrayList<String>> subPartNames) {
		this.subPartNames = subPartNames;
	}
}
