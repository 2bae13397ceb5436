/*
 * Records microphone audio as 8000 Hz, 16-bit mono PCM and saves it as a WAV file. startRecord
 * opens and starts a recorder and keeps the recorder, the target path and the start time in static
 * fields. stopRecord must follow it: it reads the captured bytes, releases the recorder and writes
 * a 44-byte header and then the samples to that path. The Fill helpers write ASCII tags and
 * little-endian numbers into the header array.
 */
package com.pridarel.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AudioHelper {
	
	private static AudioRecord audioRecorder = null;
	private static String mFilename = null;
	private static long m_tmStart = 0;
	
	public static void startRecord(String filename)
	{
		try
		{
			// A recording that was never stopped is stopped and released here, and its audio is
			// discarded.
			if (audioRecorder != null)
			{
				audioRecorder.stop();
				audioRecorder.release();
			}
			
	        // 8000 samples/s × 2 bytes gives 16000 bytes/s, so the 480000-byte buffer holds 30 s.
	        // That matches the cap in stopRecord.
	        audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 480000);  
	        mFilename = filename;
	        if (audioRecorder != null)
			{
	        	audioRecorder.startRecording();
	
	        	// stopRecord uses this start time to size its single read.
	        	m_tmStart = System.currentTimeMillis();
			}
		}
		catch (IllegalStateException e)
		{
            // The recorder is released, and nulling it makes stopRecord do nothing after a
            // failed start.
            audioRecorder.release();
            audioRecorder = null;
			ToastUtil.showToast(Cocos2dxActivity.getContext(), "录音失败可能未开启权限！");
		}
		catch (Exception e)
		{        	
            ToastUtil.showToast(Cocos2dxActivity.getContext(), "录音失败可能未开启权限！");
		}
	}
	
	public static void stopRecord()
	{
		if (audioRecorder != null)
		{
			try
			{
				// The elapsed time is capped at 30 s so the read never asks for more than the
				// buffer holds.
				long lTime = System.currentTimeMillis()-m_tmStart;
				if (lTime > 30*1000)
				{
					lTime = 30*1000;
				}
				// 16 bytes per millisecond at 8000Hz, 16-bit mono
				int AUDIO_DATA_LENGTH = (int)(lTime*16);

	            byte[] audioData = new byte[AUDIO_DATA_LENGTH];
	            // read returns the count of bytes copied or a negative error code. Only a positive
	            // count leads to a file.
	            int readresult = audioRecorder.read(audioData, 0, audioData.length);
				audioRecorder.stop();
				audioRecorder.release();
				audioRecorder = null;

	            if(readresult>0) 
	            {
	                byte[] header = BuildWavHeader(readresult);
	                
	    			File file = new File(mFilename);  

	    			// FileOutputStream creates the file or truncates its old content; a missing
	    			// folder is an IOException.
	    			{
	    				FileOutputStream fstream = new FileOutputStream(file);
	    				BufferedOutputStream stream = new BufferedOutputStream(fstream);  
	    			    
	    	            stream.write(header);  
	    	            // write the entire read audio buffer  
	    	            stream.write(audioData, 0, readresult);
	    			    
	    	            // close the output stream  
	    	            stream.flush();
	    	            stream.close();
	    	            fstream.close();
	    			}  
	            }
			}
			catch (IOException e)
			{
				e.printStackTrace();
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
			}

		}
	}
	
	private static void FillString2Data(byte[] data ,int nStart, String strTag)
	{
		for (int i=0; i < strTag.length(); i++)
		{
			data[nStart+i] = (byte)strTag.charAt(i);
		}
	}
	private static void FillWord2Data(byte[] data, int nStart, short wData)
	{
		// little endian
		data[nStart]=(byte)(wData & 0xff);
		data[nStart+1]=(byte)(wData / 256);
	}
	
	private static void FillInt2Data(byte[] data, int nStart, int nData)
	{
		// little endian
		data[nStart]=(byte)(nData%256);
		data[nStart+1]=(byte)(nData/256%256);
		data[nStart+2]=(byte)(nData/65536%256);
		data[nStart+3]=(byte)(nData>>24);
	}
	
	// builds the 44-byte WAV header for PCM data of the given length
	private static byte[] BuildWavHeader(int nLen)
	{
		byte[] data = new byte[44];
		FillString2Data(data, 0, "RIFF");
		// The RIFF size counts everything after its own field: the 36 remaining header bytes plus
		// the data. For example, 80000 bytes of data gives 80036.
		FillInt2Data(data, 4, nLen+36);
		FillString2Data(data, 8, "WAVE");
		FillString2Data(data, 12, "fmt ");
		// The fmt chunk is 16 bytes. Format tag 1 means PCM, followed by one channel.
		FillInt2Data(data, 16, 16);
		FillWord2Data(data, 20,(short) 1);
		FillWord2Data(data, 22, (short)1);
		FillInt2Data(data, 24, 8000);// 采样率8000hz
		// The byte rate is 8000 × 2 = 16000, and the block align is 2 bytes per mono 16-bit frame.
		FillInt2Data(data, 28, 16000);
		FillWord2Data(data, 32, (short)2);
		FillWord2Data(data, 34,(short) 16);
		FillString2Data(data, 36, "data");
		FillInt2Data(data, 40, nLen);	
		return data;
	}
}
