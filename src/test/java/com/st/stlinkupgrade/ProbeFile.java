package com.st.stlinkupgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes the probes file that the driver stand-in reads (format: stubs/probes.properties) and
 * points stlink.probes at it.
 */
public final class ProbeFile {
  public static Path use(final String properties) throws IOException {
    final Path file = Files.createTempFile("probes", ".properties");
    // Deleted at JVM exit; each call makes a new file.
    file.toFile().deleteOnExit();
    Files.writeString(file, properties);
    // A JVM-wide property: the last call wins for every driver in the process.
    System.setProperty("stlink.probes", file.toString());
    return file;
  }
}
