package com.calvodex.rmp.virtual.flowhandler.schedule;

public class Backup {
}
