/*
 * Screen fragment that adds nothing to BaseScreenFragment's behavior.
 */
package com.bradabex.codebase;

public class ExternalPageFragmentController extends BaseScreenFragment {

}
