/*
 * Report kinds; NB sends the name of the chosen constant as the type parameter.
 */
package com.belsano.helper;

/**
 * 区服角色上报类型
 */
public enum NBServerRoleSubmitTypes {
    ENTER_GAME, CREATE_ROLE, ROLE_LEVELUP, SELECT_SERVER
}
