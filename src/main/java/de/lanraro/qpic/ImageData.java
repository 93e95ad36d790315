package de.lanraro.qpic;

/**
 * Rating and print count of one picture as StatusRecord.ReadUserParams reads them. A picture
 * without an entry has rating 1 and one print.
 */
public class ImageData
{
	int nQuality = 1;
	int nPrintCount = 1;
}
