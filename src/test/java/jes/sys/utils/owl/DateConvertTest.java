package jes.sys.utils.owl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateConvertTest {

	@Test
	public void convertsDateVariablesOfALenientDataDate() {
		assertEquals("http://20140122:0122/bpm", DateConvert.convertDate("http://${date1}:${dateM}${dateD}/bpm", "2014-1-22"));
		assertEquals("/data/2014/2014-01-22.txt", DateConvert.convertDate("/data/${dateY}/${date}.txt", "2014-1-22"));
	}
}
