// Stand-in for the Cloudbox Online Restore application (app=CloudboxOnlineRestore); behaves
// like the Lanladex stand-in.
package com.lanladex.platform;

public class RestoreApp extends Lanladex
{
}
