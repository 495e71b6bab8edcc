package com.obvibex.android.ui.screens

/** Default content type for list items: none. */
object HomeScreenHomeScreenLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure50x39x38x37x36x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
