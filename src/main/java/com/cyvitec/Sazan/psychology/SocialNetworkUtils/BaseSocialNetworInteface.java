/*
 * Supplies the hosting MainActivity and a description text to the social-network share helpers.
 */
package com.cyvitec.Sazan.psychology.SocialNetworkUtils;

import com.cyvitec.Sazan.MainActivity;

public interface BaseSocialNetworInteface {
    MainActivity getActivity();
    String getDescription();
}
