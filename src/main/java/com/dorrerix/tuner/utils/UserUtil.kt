/*
 * Keeps the signed-in user as a Moshi JSON string under one BaseValue key and parses it again on
 * every read. Each call builds its own adapter. VIP status is read from, and written back through,
 * that stored copy.
 */
package com.dorrerix.tuner.utils

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.dorrerix.base.BaseValue
import com.dorrerix.tuner.entity.User
import com.dorrerix.tuner.entity.VipInfo

object UserUtil {
    private const val KEY_USER_ENTITY = "key_user_entity"

    fun saveUser(user: User) {
        val moshi = Moshi.Builder().build()
        val adapter: JsonAdapter<User> = moshi.adapter(User::class.java)

        val json = adapter.toJson(user)

        BaseValue.save(KEY_USER_ENTITY, json)
    }

    fun getUser(): User? {
        val json = BaseValue.get(KEY_USER_ENTITY, "")
        // An empty string means no user, which is also what logout writes.
        if (json.isEmpty()) {
            return null
        }

        val moshi = Moshi.Builder().build()
        val adapter: JsonAdapter<User> = moshi.adapter(User::class.java)

        return adapter.fromJson(json)
    }

    fun isVip(): Boolean {
        return getUser()?.run {
            vipInfo?.validVip
        } ?: false
    }

    fun saveVipInfo(vipInfo: VipInfo) {
        // With no stored user, the VIP info is not saved, since there is no record to attach it
        // to.
        getUser()?.run {
            this.vipInfo = vipInfo
            saveUser(this)
        }
    }

    fun logout() {
        // Token and user are cleared by writing empty strings, not by removing the keys.
        BaseValue.saveToken("")
        BaseValue.save(KEY_USER_ENTITY, "")
    }
}
