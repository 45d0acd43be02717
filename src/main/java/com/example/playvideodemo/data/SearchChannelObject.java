package com.example.playvideodemo.data;

import java.io.Serializable;

/**
 * One recording found by a day search, filled by SCDevice.
 */
public class SearchChannelObject implements Serializable {
}
