/*
 * Abstract ContentProvider base that declares a private per-thread Boolean, mTransactionState.
 */
package com.mivorio.dev245803.app668938;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> mTransactionState = new ThreadLocal<Boolean>();
}
