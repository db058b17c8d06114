/*
 * Keeps a start and an end time for each weekday, in minutes after midnight with -1 for unset, and
 * syncs them with the terminal. parse loads the 28-byte form read from the device. An Editor
 * collects changes, and commit merges them with the current values, checks each day, stores the
 * result and sends it with SetWorkingTimeRanges; if sending fails, commit restores the previous
 * values. getStart and getEnd report unset times as 0.
 */
package de.lanbera.airiddriverandroid;

import de.lanbera.airiddriverandroid.ble.Command;
import de.lanbera.airiddriverandroid.ble.Response2;
import de.lanbera.airiddriverandroid.ble.ResponseStatus;
import de.lanbera.airiddriverandroid.logger.LogUtil;

public class WorkingTimeRanges
{
	/**
	 * Rows are indexed by DayOfWeek ordinal, with Monday as 0; column 0 holds the start and column
	 * 1 the end.
	 */
	private int[][] data = new int[][]{ { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 } };
	private final AirIdCardTerminal terminal;

	private final static String TAG = WorkingTimeRanges.class.getSimpleName();

	protected WorkingTimeRanges(AirIdCardTerminal terminal)
	{
		this.terminal = terminal;
	}

	private byte[] toData()
	{
		// Four bytes per day, start then end, high byte first, with -1 sent as 0xFF 0xFF; 8:30
		// (510 minutes) becomes 0x01 0xFE.
		byte[] data = new byte[28];

		for(int day = 0; day < 7; day++) {
			for(int time = 0; time < 2; time++) {
				int value = this.data[day][time];

				if(value == -1) {
					data[(day * 4) + (time * 2)]     = (byte) -1;
					data[(day * 4) + (time * 2) + 1] = (byte) -1;
				} else {
					data[(day * 4) + (time * 2)]     = (byte) (value / 256);
					data[(day * 4) + (time * 2) + 1] = (byte) (value % 256);
				}
			}
		}

		return data;
	}

	private boolean update()
	{
		Response2 response = terminal.sendCommand(Command.SetWorkingTimeRanges, toData());

		if(response != null && response.status == ResponseStatus.Success) {
			return true;
		}

		LogUtil.L.error(TAG, "update", "N/A", "N/A", "failed to set workingtimeranges: " + (response == null ? "null" : response.status));

		return false;
	}

	public Editor edit()
	{
		return new Editor();
	}

	public int getEnd(DayOfWeek dayOfWeek)
	{
		if(data[dayOfWeek.ordinal()][1] == -1) {
			return 0;
		}

		return data[dayOfWeek.ordinal()][1];
	}

	public int getStart(DayOfWeek dayOfWeek)
	{
		if(data[dayOfWeek.ordinal()][0] == -1) {
			return 0;
		}

		return data[dayOfWeek.ordinal()][0];
	}

	/**
	 * Returns false and keeps the current values on a wrong length or on any value above 1440.
	 * Results go into a local array that replaces the field only when all 14 values pass.
	 */
	protected boolean parse(byte[] rawResponse)
	{
		if(rawResponse.length != 28) {
			return false;
		}

		int[][] data = new int[7][2];

		for(int day = 0; day < 7; day++) {
			for(int time = 0; time < 2; time++) {
				data[day][time] = ((rawResponse[(day * 4) + (time * 2)] & 0xFF) * 0x100) + (rawResponse[(day * 4) + (time * 2) + 1] & 0xFF);

				// 0xFFFF marks an unset time and is turned into -1 before the range test, which it
				// would otherwise fail.
				if(data[day][time] == 0xFFFF) {
					data[day][time] = -1;
				}

				if(data[day][time] > 24 * 60) {
					LogUtil.L.error(TAG, "parse", "N/A", "N/A", "parsed invalid value for " + day + " " + data[day][time]);
					return false;
				}
			}
		}

		this.data = data;
		return true;
	}

	public enum DayOfWeek
	{
		Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday
	}

	/**
	 * Collects the changes, where -1 means "keep the current value".
	 */
	public class Editor
	{
		final int[][] changes = new int[][]{ { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 } };

		public boolean commit()
		{
			for(DayOfWeek dayOfWeek : DayOfWeek.values()) {
				for(int time = 0; time < 2; time++) {
					if(changes[dayOfWeek.ordinal()][time] == -1) {
						changes[dayOfWeek.ordinal()][time] = WorkingTimeRanges.this.data[dayOfWeek.ordinal()][time];
					}
				}

				// The comparison runs after filling from the current values, so an unset -1 takes
				// part. Setting only Monday's start to 9:00 (540) while its end is unset gives 540
				// > -1, which throws before anything is sent.
				if(changes[dayOfWeek.ordinal()][0] > changes[dayOfWeek.ordinal()][1]) {
					throw new IllegalStateException("Stop is before Start on " + dayOfWeek);
				}
			}

			// The local values are replaced before sending, as update sends them, and put back when
			// update returns false.
			int[][] current = WorkingTimeRanges.this.data;
			WorkingTimeRanges.this.data = changes;

			if(update()) {
				return true;
			}
			WorkingTimeRanges.this.data = current;
			return false;
		}

		public void setEnd(DayOfWeek dayOfWeek, int hour, int minute)
		{
			setValue(dayOfWeek, true, hour, minute);
		}

		private void setValue(DayOfWeek dayOfWeek, boolean isEnd, int hour, int minute)
		{
			// Only 0:00 to 23:59 is accepted; 17:45 is stored as 1065.
			if(hour < 0 || hour >= 24 || minute < 0 || minute >= 60) {
				throw new IllegalArgumentException();
			}

			changes[dayOfWeek.ordinal()][isEnd ? 1 : 0] = (hour * 60) + minute;
		}

		public void setStart(DayOfWeek dayOfWeek, int hour, int minute)
		{
			setValue(dayOfWeek, false, hour, minute);
		}
	}
}
