/*
 * Static helpers that read a Clob fully, either into a String or into bytes, closing the stream in
 * each case. Both return null for a null Clob.
 */
package com.renletro.foundation.dbutil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Clob;

public class ClobUtil {

    public static String readClob(Clob clob) throws Exception{
        if(clob == null){
            return null;
        }
        
        StringBuilder sb = new StringBuilder();
        
        BufferedReader in = new BufferedReader(clob.getCharacterStream());
        
        try {
        String line = in.readLine();
        int lineCount = 0;
        // Lines are rejoined with \n, so line endings are normalised and a trailing break is
        // dropped; for example, a\r\nb\n is read back as a\nb.
        while(line != null){
            if(lineCount > 0){
                sb.append("\n");
            }
            sb.append(line);
            line = in.readLine();
            lineCount ++;
        } 
        return sb.toString();
        } finally {
            in.close();
        }
    }
    
    public static byte[] readBytes(Clob clob) throws Exception{
        if(clob == null){
            return null;
        }
        // The ASCII stream is read byte by byte until -1, so the result holds one byte per
        // character.
        InputStream in = clob.getAsciiStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int tmp = -1;
        try {
        while((tmp = in.read()) != -1){
            bos.write(tmp);
        }
        } finally {
            in.close();
        }
        
        return bos.toByteArray();
    }
}
