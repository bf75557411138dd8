// Stand-in for authlib's AuthenticationException: the account service refused.
package com.mojang.authlib.exceptions;

public class AuthenticationException extends Exception {
}
