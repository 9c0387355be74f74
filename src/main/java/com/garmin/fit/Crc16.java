package com.garmin.fit;

import java.util.zip.Checksum;

public class Crc16 implements Checksum {

    // lookup table for crc calculations
    private final static int crcTable[] = {
        0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
        0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400
    };

    // The Fit protocol uses a 16 bit CRC
    private int crc;

    public Crc16() {
        crc = 0;
    }

    @Override
    public long getValue() {
        return crc;
    }

    @Override
    public void reset() {
        crc = 0;
    }

    /**
     * Only bits 0-7 of value count, so sign-extended bytes work. The low nibble must come before
     * the high one.
     */
    @Override
    public void update(int value) {
        // compute checksum of byte passed in
        int tmp;

        // compute checksum of lower four bits of byte
        tmp = crcTable[crc & 0xF];
        // The mask keeps crc within 16 bits after the shift.
        crc = (crc >> 4) & 0x0FFF;
        crc = crc ^ tmp ^ crcTable[value & 0xF];

        // now compute checksum of upper four bits of byte
        tmp = crcTable[crc & 0xF];
        crc = (crc >> 4) & 0x0FFF;
        crc = (crc ^ tmp ^ crcTable[(value >> 4) & 0xF]);
    }

    @Override
    public void update(byte[] buff, int offest, int end) {
        // The third argument is an exclusive end index: buff[offest] through buff[end - 1].
        for (int i = offest; i < end; ++i) {
            update(buff[i]);
        }
    }

}
