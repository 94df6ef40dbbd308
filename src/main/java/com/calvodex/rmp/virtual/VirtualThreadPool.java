package com.calvodex.rmp.virtual;

public class VirtualThreadPool {
}
