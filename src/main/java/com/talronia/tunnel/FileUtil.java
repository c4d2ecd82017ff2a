/*
 * Writes a string to a file, replacing its content and using FileWriter's default charset; a null
 * file is ignored and errors are only logged, so callers cannot tell whether the write succeeded.
 */
package com.talronia.tunnel;

import com.velvolin.vpn.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 文件操作的工具类
 */
class FileUtil {
  /**
   * @param string 需要写入到文件的内容
   * @param file --文件路径
   */
  public static void writeFile(File file, String string) {
    // 文件不为空时写入
    if (file != null) {
      FileWriter writer = null;
      try {
        writer = new FileWriter(file);
        writer.write(string);
      } catch (Exception e) {
        Logger.debug("FileUtil", "writeToFile", e);
      } finally {
        if (writer != null) {
          try {
            writer.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }
}
