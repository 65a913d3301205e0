package com.aliyun.drc.client.message;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the client to go to the cluster manager instead. Text body: two lines, the names of the
 * required parameters, then of the optional ones, each ','-separated and possibly empty.
 */
public class RedirectMessage extends Message {

    private List<String> requires;
    private List<String> optional;

    public List<String> getRequires() {
        return requires;
    }

    public List<String> getOptional() {
        return optional;
    }

    @Override
    public void mergeFrom(DataInputStream reader) throws IOException {
        requires = names(reader.readLine());
        optional = names(reader.readLine());
    }

    private static List<String> names(String line) throws IOException {
        if (line == null) {
            throw new IOException("Redirect message ends early");
        }
        List<String> names = new ArrayList<String>();
        for (String name : line.split(",")) {
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }
}
