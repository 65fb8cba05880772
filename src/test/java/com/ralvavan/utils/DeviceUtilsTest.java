package com.ralvavan.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void smallestSideOf600dpMakesATablet() {
        RuntimeEnvironment.setQualifiers("sw599dp");
        assertEquals(DeviceUtils.DeviceType.PHONE, DeviceUtils.getDeviceType(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertEquals(DeviceUtils.DeviceType.TABLET, DeviceUtils.getDeviceType(RuntimeEnvironment.getApplication()));
    }
}
