package oracle.aurora.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils
{
	/**
	 * Public and not final, so changing it changes the buffer size of every later copy.
	 */
	public static int BUFF_SIZE = 4096;
	public static final long DATA_ARRIVAL_WAIT_TIME = 25;
	
	/* This class is not instantiatable */
	private StreamUtils() {}
	
	/**
	* copy at most the specified num of bytes from the source stream to the 
	* destination stream. The function returns the size of the data copied as
	* follows :
	* <ul>
	* <li> 0 if no data was copied </li>
	* <li> more than 0 for number of bytes copied </li>
	* <li> -1 if it encountered EOF on the input stream before copying anything </li>
	* </ul>
	* The function also closes the InputStream if it reaches EOF.
	*
	* @param	src		Source input stream.
	* @param	dst		Destination stream.
	* @param	num 	Max bytes to be copied.
	* @return		number of bytes copied.
	*/
	public static int copyStream (final InputStream src, final OutputStream dst, int num)
		throws IOException
	{
		// Stops after num bytes, or at EOF. A num of 0 or less reads nothing and returns 0.
		int totalCount = 0;

		byte[] buf = new byte[BUFF_SIZE];

		while (num > 0)
		{
			int bytesRead;

			// Make sure we dont read more than the remaining #chars
			final int count = ((BUFF_SIZE < num) ? BUFF_SIZE : num);
			// A return of 0 from read is unusual for a blocking stream; the branch below handles
			// it by sleeping briefly and retrying instead of busy-spinning.
			bytesRead = src.read (buf,0,count);

			if (bytesRead == 0)
			{
				try
				{
					// Yield control
					Thread.currentThread();
					Thread.sleep (DATA_ARRIVAL_WAIT_TIME,0);
				}
				catch (InterruptedException e) {}
			}
			else if (bytesRead != -1) 
			{
				// We read some data
				dst.write (buf,0,bytesRead);
				totalCount += bytesRead;
				num -= bytesRead;
			}
			else // Stream has reached EOF
			{
				// Only EOF closes src; a copy that stops because num reached 0 leaves src open.
				src.close();
				// If this is the first time we are reading then
				// we will return a -1 and not just 0
				if (totalCount == 0) totalCount = -1;
				break;
			}
		}
		return totalCount;
	}
	
	/**
	* copy the source stream to the destination stream. The function returns 
	* the size of the data copied.<br>
	* The function also closes the InputStream when it reaches EOF, and also
	* closes the OutputStream if complete is true.
	*
	* @param	src			Source input stream.
	* @param	dst			Destination stream.
	* @param	complete	True to close both source and destination streams
	*				at end of data.
	* @return		number of bytes copied.
	*/
	public static int copyStream (InputStream src, OutputStream dst, boolean complete)
		throws IOException
	{
		int total = 0;
		int count;
		byte[] buf = new byte[BUFF_SIZE];

		// Reads to EOF. dst is closed only when complete is true, but src is always closed.
		while ((count = src.read (buf)) != -1)
		{
			if (count == 0)
			{
				// Temporary outage of data, reschedule
				// this thread for now in place of spinning
				try
				{
				// Yield control
					Thread.currentThread();
					Thread.sleep (DATA_ARRIVAL_WAIT_TIME,0);
				}
				catch (InterruptedException e) {}
			}
			else
			{
				dst.write (buf,0,count);
				total += count;
			}
		}
		src.close();
		if (complete) dst.close();
		return total;
	}
	
	private static int copyStreamByteByByte (final InputStream src, final OutputStream dst, int num)
		throws IOException
	{
		int count = 0;
		int tmp;

		// num is tested before read, so no extra byte is consumed once the limit is reached.
		while (num > 0 && (tmp = src.read()) != -1)
		{
			dst.write (tmp);
			count++;
			num--;
		}

		return count;
	}
	
	private static int copyStreamByteByByte (InputStream src, OutputStream dst, boolean complete)
		throws IOException
	{
		int count = 0;
		int tmp;

		while ((tmp = src.read()) != -1)
		{
			dst.write (tmp);
			count++;
		}
		src.close();
		if (complete) dst.close();
		return count;
	}
}
