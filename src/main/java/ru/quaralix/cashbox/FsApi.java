/*
 * Holds an Android Context and offers port, power and exchange calls whose bodies only return
 * fixed results: true, the passed state, or an empty byte array.
 */
package ru.quaralix.cashbox;

import android.content.Context;

public class FsApi {

	private final Context mContext;
	
	public FsApi(Context context){
		                 
         mContext = context;
	}
	
	private byte[] exec(final byte[] data, int timeout) {

		return new byte[]{};

	}
	
	private boolean powerOnOff(boolean state)
	{
		return state;
	}

	public boolean openPort()
	{
		return true;
	}

	public boolean closePort() {
		return true;
	}

	public final boolean opened() {
		return true;
	}

}
