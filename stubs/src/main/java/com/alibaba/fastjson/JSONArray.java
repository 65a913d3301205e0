package com.alibaba.fastjson;

import java.util.ArrayList;

/**
 * Stand-in for the JSON library's array, which can't be had here: a list that Jackson fills from a
 * JSON array, objects becoming maps.
 */
public class JSONArray extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;
}
