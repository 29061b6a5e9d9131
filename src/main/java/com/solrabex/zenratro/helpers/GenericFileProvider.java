/*
 * Subclasses FileProvider with no changes, giving the app its own provider class.
 */
package com.solrabex.zenratro.helpers;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
