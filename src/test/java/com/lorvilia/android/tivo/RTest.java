package com.lorvilia.android.tivo;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The committed R.java, which the app is compiled with, must give every resource the number that
 * aapt gives it in the packaged resources (target/R.txt, written by the build).
 */
public class RTest {
    @Test
    public void committedRMatchesAapt() throws Exception {
        List<String> aapt = Files.readAllLines(Paths.get("target/R.txt"));
        List<String> committed = new ArrayList<String>();
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                committed.add(String.format("int %s %s 0x%08x", type.getSimpleName(), field.getName(), field.getInt(null)));
            }
        }
        Collections.sort(aapt);
        Collections.sort(committed);
        assertEquals(aapt, committed);
    }
}
