/*
 * Resolves the application support path to the absolute path of the app's internal files
 * directory.
 */
package core.shared;

import core.managers.CanaryCoreContextManager;

import shared.impls.CCFileManagerImplementation;

public class CCFileManagerAndroid extends CCFileManagerImplementation {

  @Override
  public String getApplicationSupportPath(){
    return CanaryCoreContextManager.kApplicationContext().getFilesDir().getAbsolutePath();
  }
}
