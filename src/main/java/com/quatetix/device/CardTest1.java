/*
 * Signs the fixed message "1234" with RSA-SHA1 through the card using a private key from
 * private_1024.dat, then checks the signature against public_1024.dat and closes the device. Every
 * native reply is split into a four-byte little-endian status, decoded by byte2int, and a payload;
 * main prints and stops at the first nonzero status, so later steps run only after earlier ones
 * succeed.
 */
package com.quatetix.device;

import com.quatetix.device.local.Card;

import java.io.FileInputStream;

import org.fenvavia.util.PrintUtil;

public class CardTest1 {
    static String provider = "card";

    static int keysize = 1024;

    
    public static void main(String[] args) throws Exception {
        byte[] buffer = null;
        int rv = 0;
        
        //功能使用之前，必须打开设备
        Card card = Card.getInstance();
        if(card == null){// getInstance has reported that the device did not open
            return;
        }
        // getInstance has already opened the device once, and this call opens it again; a nonzero
        // code stops main before any key file is read.
        rv = card.openDevice();
        if(rv != 0){
            
            System.err.println("open device failed, rv["+"0x"+Integer.toHexString(rv)+"]");
            return;
        }
        
        int algId = Card.RSA_SHA1;
        //明文数据示例
        byte[] hash = "1234".getBytes();
        
        //外部签名示例数据
        
        byte[] privateKey = "1234".getBytes();
        // The file name comes from keysize, so changing it to 2048 would read private_2048.dat;
        // the key array is sized by available() and read in one call.
        FileInputStream fis = new FileInputStream("private_"+keysize
                +".dat");
        privateKey = new byte[fis.available()];
        fis.read(privateKey);
        fis.close();
        
        System.out.println("private key");
        PrintUtil.printWithHex(privateKey);

        buffer = card.externalSign(algId,hash,privateKey);
        rv = byte2int(buffer, 0);
        byte[] result = null;
        if(rv != 0){
            
            System.err.println("external sign failed, rv["+"0x"+Integer.toHexString(rv)+"]");
            return;
        } else {
            // The payload begins after the four status bytes; a reply of 4 bytes alone would leave
            // an empty signature.
            result = new byte[buffer.length-4];
            System.out.println("external sign successful");
            System.arraycopy(buffer, 4, result, 0, buffer.length-4);
        }
        
        System.out.println("sign value");
        PrintUtil.printWithHex(result);
        
        //外部验签示例
        
        fis = new FileInputStream("public_"+keysize
                +".dat");
        byte[] publicKey = new byte[fis.available()];
        fis.read(publicKey);
        fis.close();

        System.out.println("public key");
        PrintUtil.printWithHex(publicKey);
        
        
        buffer = card.externalVerify(algId, hash, result,  publicKey);
        rv = byte2int(buffer, 0);
        if(rv != 0){
            
            System.err.println("external verify failed, rv["+"0x"+Integer.toHexString(rv)+"]");
            return;
        } else {
            result = new byte[buffer.length-4];           
            System.out.println("external verify successful");
            System.arraycopy(buffer, 4, result, 0, buffer.length-4);
        }
        // A zero first payload byte means the signature verified; any other value means it did
        // not.
        if(result[0] == 0)
            System.out.println("verfiy successful");
        else
            System.out.println("verfiy failed");
        
        rv = card.closeDevice();
        if(rv !=0){
            System.err.println("closs device failed, rv["+"0x"+Integer.toHexString(rv)+"]");
            return;
        } else {
            System.out.println("close device successful");
        }
    }
    
    /**
     * Builds an int from four bytes, lowest byte first: 10 00 00 00 gives 16. Bytes 0x80 or above
     * in the last position make the result negative.
     */
    public static int byte2int(byte[] buffer, int offset){
        int num = 0;
        long temp ;
        for(int i=0;i<4;i++){
            temp = 0xff&buffer[i + offset];
            temp = temp<<(i*8);
            num += temp;
        }
        return num;
    }
    
    

    /**
     * Reads everything from offset onward as ASCII digits, so "42" after the offset returns 42L;
     * other text throws.
     */
    public static long byte2long(byte[] buffer, int offset){
        long l;
        
        byte[] b = new byte[buffer.length - offset];
        System.arraycopy(buffer, offset, b, 0, b.length);
        l = Long.parseLong(new String(b));
        
        return l;
    }

}
