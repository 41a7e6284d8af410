// Stand-in for com.ibm.misc.HexDumpEncoder (an outside package no registry serves):
// a printable hex dump, 16 bytes a line: offset, the bytes in hex, then the printable characters.
package com.ibm.misc;

public class HexDumpEncoder {

    public String encodeBuffer(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < buf.length; line += 16) {
            sb.append(String.format("%04X: ", line));
            int end = Math.min(line + 16, buf.length);
            for (int i = line; i < line + 16; i++) {
                if (i < end)
                    sb.append(String.format("%02X ", buf[i] & 0xff));
                else
                    sb.append("   ");
                if (i == line + 7)
                    sb.append(' ');
            }
            sb.append(' ');
            for (int i = line; i < end; i++) {
                int c = buf[i] & 0xff;
                sb.append(c >= 0x20 && c < 0x7f ? (char) c : '.');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
