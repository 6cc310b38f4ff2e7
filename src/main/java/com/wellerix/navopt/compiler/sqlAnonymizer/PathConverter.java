package com.wellerix.navopt.compiler.sqlAnonymizer;

import com.beust.jcommander.IStringConverter;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Turns a command line argument into a path.
 */
public class PathConverter implements IStringConverter<Path> {

  @Override
  public Path convert(String value) {
    return Paths.get(value);
  }
}
