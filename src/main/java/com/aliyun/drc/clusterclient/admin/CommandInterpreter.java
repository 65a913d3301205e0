/*
 * Runs an interactive loop. It prints the prompt, reads a line, splits it into words and hands
 * them to the first registered command whose matches accepts the first word, then prints the text
 * that comes back. Commands are tried in the order add was called. A failing command is reported
 * through the ExceptionListener. A word that no command accepts gets a help list of all commands.
 * Reaching the end of input, or a read error, ends run.
 */
package com.aliyun.drc.clusterclient.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads command lines from standard input until its end, runs the command that the first word
 * names and prints its result. Words are split at blanks; a double-quoted text is one word.
 */
public class CommandInterpreter {

    public interface ExceptionListener {
        /**
         * @return the text to print for a failed command, or null to print the exception
         */
        String onException(Exception e, String[] args);
    }

    /**
     * Quoted text becomes one word without its quotes, and any other run of non-blanks becomes a
     * word as it stands. Example: set name "a b" gives set, name and a b, while an unclosed "abc
     * stays the single word "abc.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private static final int HELP_WIDTH = 80;

    /**
     * Must not be null once any command throws, since every failure is passed to it.
     */
    private final ExceptionListener exceptionListener;
    private final List<CommandInterface> commands = new ArrayList<CommandInterface>();
    private String prompt = "";

    public CommandInterpreter(ExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void add(CommandInterface command) {
        commands.add(command);
    }

    public void run() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            while (true) {
                // The prompt has no newline, so it is flushed by hand before the read blocks.
                System.out.print(prompt);
                System.out.flush();
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                String[] args = split(line);
                // A blank or all-space line yields no words and prints nothing.
                if (args.length > 0) {
                    System.out.println(execute(args));
                }
            }
        } catch (IOException e) {
            System.out.println("Input failed: " + e);
        }
        System.out.println();
    }

    private String execute(String[] args) {
        for (CommandInterface command : commands) {
            if (command.matches(args[0])) {
                try {
                    return command.execute(args);
                } catch (Exception e) {
                    String message = exceptionListener.onException(e, args);
                    // A null answer from the listener falls back to the exception's own text.
                    return message != null ? message : "Failed: " + e;
                }
            }
        }
        StringBuilder help = new StringBuilder("Unknown command " + args[0] + ", the commands are:");
        for (CommandInterface command : commands) {
            // Each command's help is asked for at HELP_WIDTH columns and follows its name after a
            // tab.
            help.append("\n  ").append(command.getName()).append("\t").append(command.getHelp(HELP_WIDTH));
        }
        return help.toString();
    }

    private static String[] split(String line) {
        List<String> words = new ArrayList<String>();
        Matcher matcher = WORD.matcher(line);
        while (matcher.find()) {
            words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        return words.toArray(new String[0]);
    }
}
