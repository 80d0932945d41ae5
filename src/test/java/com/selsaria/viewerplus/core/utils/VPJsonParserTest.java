/*
 * Checks that VPJsonParser.jsonToMap keeps a nested JSON array as a list holding a list, with the
 * inner numbers 1 and 2 coming back as the strings "1" and "2".
 */
package com.selsaria.viewerplus.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VPJsonParserTest {

    @Test
    public void arraysInsideArraysKeepTheirValues() {
        assertEquals(Collections.singletonList(Arrays.asList("1", "2")),
                VPJsonParser.jsonToMap("{\"sizes\":[[1,2]]}").get("sizes"));
    }
}
