/*
 * Reads a whole file into memory in one call, failing with IOException on errors.
 */
package org.fenvavia.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {
    /**
     * 读取整个文件
     */
    public byte[] readFile(String fileName) throws IOException {
        return Files.readAllBytes(Paths.get(fileName));
    }
}
