package com.velrotor.reader.model.content;

/**
 * A named, inclusive range of pages of a catalog.
 */
public interface PaperPart {

    int getFirst();

    int getLast();

    String getName();
}
