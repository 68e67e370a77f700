/*
 * The pager asks getItem only for a position it has no fragment for yet, so each tab's fragment is
 * built once per FragmentManager, and only the shown page is resumed. setPrimaryItem records
 * whichever page the pager makes primary.
 */
package cn.evmevex.obbetec.core.impl.login

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import cn.evmevex.obbetec.core.impl.login.fragment.LauncherFragment
import cn.evmevex.obbetec.core.impl.login.fragment.RegisterFragment

/**
 * The two login tabs: account login (LauncherFragment) then register (RegisterFragment), titled
 * from yyxx_login_tab. currentFragment is the page shown.
 */
class LoginFragmentPagerAdapter(private val titles: Array<String>, fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var currentFragment: Fragment? = null
        private set

    /**
     * Fixed at two, so titles must hold at least two entries or getPageTitle throws.
     */
    override fun getCount(): Int = 2

    /**
     * Position 0 is account login; every other position gives register.
     */
    override fun getItem(position: Int): Fragment =
        if (position == 0) LauncherFragment() else RegisterFragment()

    override fun getPageTitle(position: Int): CharSequence = titles[position]

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        // Updated on each primary change, so after a tab switch it points at the new page.
        currentFragment = `object` as Fragment
    }
}
