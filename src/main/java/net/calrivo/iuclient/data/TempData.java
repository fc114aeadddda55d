/*
 * Holds a process-wide static push type, which IUService sets each time it shows a notification.
 */
package net.calrivo.iuclient.data;

/**
 * 本地临时数据存储
 */
public class TempData {

	public static int pushType = 0;

}
