/*
 * Holds the name and text that TreeAdapter puts in a row's two labels; level is stored but not
 * read here.
 */
package com.zenritia.wind.tree;

public class NodeContent {
    private String name; 
    private String text;
    private int level;
   
    public NodeContent(String name, String text,int level) {
        super();
        this.name = name;
        this.text = text;
        this.level = level;
    }
    
    public String getName() {
        return name;
    }
    public String getText() {
        return text;
    }
 
}
