// Stand-in for authlib's authentication failure.
package com.mojang.authlib.exceptions;

public class AuthenticationException extends Exception {
}
