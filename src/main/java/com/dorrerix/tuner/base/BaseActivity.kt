/*
 * Gives activities a lazily created loading dialog that is shown when isLoading is set true and
 * dismissed when set false.
 */
package com.dorrerix.tuner.base

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.dorrerix.base.ui.LoadingDialog
import com.dorrerix.base.utils.delegateOf

/*
    Base Activity
 */

open class BaseActivity(@LayoutRes contentLayoutId: Int = 0) : AppCompatActivity(contentLayoutId) {

    // 加载弹窗
    private val loadingDialog: LoadingDialog by lazy { LoadingDialog(this) }

    /**
     * Checking isShowing first keeps repeated assignments from showing the dialog twice or
     * dismissing one that is not shown.
     */
    var isLoading: Boolean by delegateOf(false) { value ->
        if (value && !loadingDialog.isShowing) loadingDialog.show()
        else if (!value && loadingDialog.isShowing) loadingDialog.dismiss()
    }


}
