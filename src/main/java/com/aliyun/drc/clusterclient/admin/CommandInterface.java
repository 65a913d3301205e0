/*
 * Base for named admin commands that run on string arguments and render help for a given display
 * width.
 */
package com.aliyun.drc.clusterclient.admin;

import java.util.Locale;

public abstract class CommandInterface {
    protected String name;

    public CommandInterface(String name) {
        this.name = name;
    }

    public abstract String execute(String[] args) throws Exception;
    public abstract String getHelp(int width /*for result displaying*/);

    public String getName() {
        return this.name;
    }
    public boolean matches(String name) {
        // Only the argument is lowercased, so a name stored with capitals never matches.
        return name.toLowerCase(Locale.ENGLISH).equals(this.name);
    }
}
