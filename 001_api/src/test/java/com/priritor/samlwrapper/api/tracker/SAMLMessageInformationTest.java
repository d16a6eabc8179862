/*
 * Checks that getUTCString formats the epoch-millisecond timestamp in UTC with milliseconds:
 * 61_500 ms is one minute, one second and 500 ms after the epoch.
 */
package com.priritor.samlwrapper.api.tracker;

import com.priritor.samlwrapper.api.SAMLWrapper;

import org.junit.Assert;
import org.junit.Test;

public class SAMLMessageInformationTest {

    @Test
    public void utcStringShowsMilliseconds() {
        SAMLMessageInformation information = new SAMLMessageInformation("<Response/>", SAMLWrapper.Binding.POST,
                SAMLMessageInformation.Direction.RECEIVED, null, 61_500);
        Assert.assertEquals("1970-01-01T00:01:01.500+0000", information.getUTCString());
    }
}
