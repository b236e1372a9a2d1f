package com.zendatro.whealthService.task;

/**
 * Blood sugar calibration; each constant's name is the column of table BsValueAll in BsVal.db
 * that holds its glucose values (mmol/L).
 */
public enum BsCalbrationEnum {
	C20
}
