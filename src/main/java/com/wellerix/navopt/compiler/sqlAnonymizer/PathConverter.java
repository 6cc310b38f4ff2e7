package com.wellerix.navopt.compiler.sqlAnonymizer;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.ParameterException;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Turns a command line argument into a path. JCommander hands an unknown option to the input file
 * list, so an argument that starts with '-' is refused here as an unknown option.
 */
public class PathConverter implements IStringConverter<Path> {

  @Override
  public Path convert(String value) {
    if (value.startsWith("-")) {
      throw new ParameterException("Unknown option: " + value);
    }
    return Paths.get(value);
  }
}
