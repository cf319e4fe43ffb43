/*
 * Runs shell commands by starting one sh process, or su when root is asked for, feeding it the
 * commands on standard input and collecting its exit code and output into a CommandResult.
 * Standard output is read on the calling thread while standard error drains on a second thread,
 * and the call blocks until the shell exits.
 */
package com.mycompany.gobool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;

//执行shell命令（root时用su）
public class ShellUtils {

    public static class CommandResult {
        //退出码
        public int result = -1;
        //标准输出、标准错误、两者合并
        public String successMsg = "", errorMsg = "", Msg = "";
    }

    public static CommandResult execCommand(String command, boolean isRoot, boolean isNeedResultMsg) {
        return execCommand(new String[]{command}, isRoot, isNeedResultMsg);
    }

    public static CommandResult execCommand(String[] commands, boolean isRoot) {
        return execCommand(commands, isRoot, true);
    }

    public static CommandResult execCommand(String[] commands, boolean isRoot, boolean isNeedResultMsg) {
        CommandResult commandResult = new CommandResult();
        try {
            Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            try (OutputStream os = process.getOutputStream()) {
                for (String command : commands) {
                    os.write((command + "\n").getBytes(StandardCharsets.UTF_8));
                }
                // The trailing exit, and closing the stream right after, end the shell once the
                // commands are done, so that read and waitFor can return.
                os.write("exit\n".getBytes(StandardCharsets.UTF_8));
            }
            // 标准错误另起线程读取，避免管道写满后互相等待
            FutureTask<String> error = new FutureTask<>(() -> read(process.getErrorStream()));
            new Thread(error).start();
            String success = read(process.getInputStream());
            commandResult.result = process.waitFor();
            // Output is read even when messages are not wanted, so the pipes never fill; only
            // copying it into the result is skipped.
            if (isNeedResultMsg) {
                commandResult.successMsg = success;
                commandResult.errorMsg = error.get();
                // Empty parts are dropped before joining, so output "a" with no errors gives Msg
                // "a", while both present give "a\nb".
                commandResult.Msg = Stream.of(success, commandResult.errorMsg).filter(s -> !s.isEmpty())
                        .collect(Collectors.joining("\n"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            commandResult.errorMsg = commandResult.Msg = e.toString();
        }
        return commandResult;
    }

    //按行读取，以"\n"连接，末尾不带换行
    private static String read(InputStream is) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }
}
