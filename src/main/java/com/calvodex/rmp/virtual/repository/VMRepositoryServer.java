package com.calvodex.rmp.virtual.repository;

public class VMRepositoryServer {
}
