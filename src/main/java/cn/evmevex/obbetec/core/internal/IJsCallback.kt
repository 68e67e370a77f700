/*
 * Declares an empty interface with no members to implement.
 */
package cn.evmevex.obbetec.core.internal

interface IJsCallback
