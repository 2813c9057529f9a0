/*
 * Writes the header and records of template-based output entries as CSV to one output stream,
 * through a buffered writer and a single CSVPrinter. The stream is fixed by the first
 * setOutputStream call and the CSV header by the first writeEntry call; close flushes and closes
 * both layers.
 */
package com.meltenia.processors.outputengine;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Appends write and save operations to a single {@link OutputStream}.
 */
public class CSVOutputWriter implements OutputWriter {
    private static final Logger logger = LogManager.getLogger();

    private OutputStream outputStream;
    private OutputStreamWriter outputStreamWriter;
    private CSVPrinter printer;

    public CSVOutputWriter(OutputStream outputStream) {
        setOutputStream(outputStream);
    }


    public CSVOutputWriter() {
    }


    @Override
    public void setOutputStream(OutputStream outputStream) {
        // Only the first stream is taken; once the writer exists, later calls are ignored.
        if (outputStreamWriter == null) {
            this.outputStream = outputStream;
            this.outputStreamWriter = new OutputStreamWriter(new BufferedOutputStream
                    (outputStream, 165537));
        }

    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public void writeEntry(OutputEntry outputEntry) throws IOException {
        if (printer == null) {
            // The printer, and with it the header row, comes from the first entry; later entries
            // reuse it even if their own header differs.
            CSVFormat format = CSVFormat.DEFAULT.withHeader(outputEntry.getHeader().toArray(new String[0]));
            printer = new CSVPrinter(outputStreamWriter, format);
        }

        for (Map<String, String> record : outputEntry.getRecords()) {
            // Cells follow the entry's header order; a header with no key in the record prints as
            // a null cell.
            for (String h : outputEntry.getHeader()) {
                printer.print(record.get(h));
            }
            printer.println();
        }


        printer.flush();
    }


    @Override
    public void close() throws IOException {
        if (printer != null) {
            printer.flush();
        }
        if (outputStreamWriter != null) {
            outputStreamWriter.flush();
        }
        if (printer != null) {
            printer.close();
        }
        if (outputStreamWriter != null) {
            outputStreamWriter.close();
        }
    }


}
