/*
 * Empty objects serving only as receivers for the resource extension properties.
 */
package app.resources

public object ResourceKeys {
  public object drawable

  public object font
}
