/*
 * Turns command-line or prompted text into a SourcePlatform; an unknown name becomes a
 * ParameterException, which JCommander reports and CliUtils catches so that it can ask again.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.ParameterException;

import java.util.Arrays;

/**
 * Turns a platform name, in any case, into a SourcePlatform.
 */
public class SourcePlatformConverter implements IStringConverter<SourcePlatform> {

  @Override
  public SourcePlatform convert(String value) {
    try {
      // Trimming and upper-casing turn " hive " into HIVE.
      return SourcePlatform.valueOf(value.trim().toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new ParameterException("Unknown source platform '" + value + "'; use one of "
          + Arrays.toString(SourcePlatform.values()));
    }
  }
}
