package android.device;

/**
 * Stand-in for the scanner service of the Urovo DT40 PDA's system image (a device): like the device,
 * it keeps one output mode, whichever ScanManager object sets or reads it.
 */
public class ScanManager
{
	private static int outputMode = 0;
	
	public int getOutputMode()
	{
		return outputMode;
	}
	
	public boolean switchOutputMode(int mode)
	{
		outputMode = mode;
		return true;
	}
}
