/*
 * Static helpers for reading and writing whole files as byte arrays and for converting between
 * strings and bytes, with errors printed and reported as false or null instead of thrown.
 */
package com.mycompany.gobool;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

//主要用于文件读写
public class FileUtils {

    //写入sd卡指定文件
    //path为要写入的文件路径
    //data：要写入的数据
    public  static boolean saveData(String path, byte[] data_byte) {
        // The result starts as whether external storage is mounted, so an unmounted card returns
        // false without writing; a write exception also sets it to false.
        boolean flag=Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//函数执行正常返回标志
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                // Calls Environment.setUserRequired(false) by reflection; if the method is absent
                // or the call fails, the exception is printed and the write still goes ahead.
                Class<?> clazz = Class.forName("android.os.Environment");
                Method method = clazz.getMethod("setUserRequired", new Class[]{boolean.class});
                method.invoke(null, new Object[]{false});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        try {
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File file = new File(path);
                fos = new FileOutputStream(file);
                fos.write(data_byte);
                fos.close();
            }
        }catch(Exception e) {
            e.printStackTrace();
            if(fos!=null) {
                try{
                    fos.close();
                }catch (Exception e_file) {
                    e_file.printStackTrace();
                }
            }
            flag=false;
        }
        return flag;
    }

    //读取指定文件
    public static byte[] readData(String name) {
        byte[] data = null;
        try {
            File file = new File(name);
            // The buffer is sized from the file length; any exception, such as a missing file,
            // makes the method return null.
            data = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                in.read(data);
            }
        }catch(Exception e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    //字符串转byte[]
    public static byte[] string2bytes(String str){
        return str.getBytes(StandardCharsets.UTF_8);

    }

    /**
     * Decodes with the platform default charset rather than the explicit UTF-8 that string2bytes
     * uses.
     */
    public static String bytes2String(byte[] data){
        String str=new String(data);
        return str;
    }
}
