/*
 * Reads a whole file as UTF-8 text and parses it with fastjson, either into a list of the given
 * class or into one instance of it. Both public methods go through the same reader, so a missing
 * or unreadable file fails with IOException before any parsing.
 */
package com.pelbevia.client.tools.util;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class JSONUtil {

    public static <T> List<T> jsonToList(String jsonFilePath, Class<T> voClass) throws IOException {
        String jsonContent = readFile(jsonFilePath);
        return JSON.parseArray(jsonContent, voClass);
    }

    public static <T> T jsonToObject(String jsonFilePath, Class<T> voClass) throws IOException {
        String jsonContent = readFile(jsonFilePath);
        return JSON.parseObject(jsonContent, voClass);
    }

    private static String readFile(String filePath) throws IOException {
        return new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
    }
}
