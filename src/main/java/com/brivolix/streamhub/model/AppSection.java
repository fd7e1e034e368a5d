package com.brivolix.streamhub.model;

/**
 * One entry of appSettings.appSections. Nothing in the app reads its members, so the keys of each
 * entry are left unmapped.
 */
public class AppSection {

}
