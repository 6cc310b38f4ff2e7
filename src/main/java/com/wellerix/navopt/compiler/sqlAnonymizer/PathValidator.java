/*
 * Checks, for JCommander, that the folder a path would live in exists, so a bad path fails when
 * the command line is parsed.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import com.beust.jcommander.IValueValidator;
import com.beust.jcommander.ParameterException;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Refuses a path whose parent folder does not exist.
 */
public class PathValidator implements IValueValidator<Path> {

  @Override
  public void validate(String name, Path value) {
    // Making the path absolute first gives a bare name such as out.sql the working folder as its
    // parent; only a root path has no parent, and it passes.
    Path parent = value.toAbsolutePath().getParent();
    if (parent != null && !Files.isDirectory(parent)) {
      throw new ParameterException("Parameter " + name + ": folder " + parent + " does not exist");
    }
  }
}
