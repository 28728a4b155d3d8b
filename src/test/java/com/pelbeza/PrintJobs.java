package com.pelbeza;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** PrintManager as the platform has it, keeping the documents handed to it (the print service is not here). */
@Implements(PrintManager.class)
public class PrintJobs {
    static final List<PrintDocumentAdapter> printed = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter document, PrintAttributes attributes) {
        printed.add(document);
        return null;
    }
}
