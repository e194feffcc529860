package jes.subsystem.s;

import org.springframework.stereotype.Service;

/**
 * 在线日志服务: OWL 只注入, 不调用
 */
@Service
public class OnlineLogService {
}
